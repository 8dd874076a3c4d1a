// Stand-in for the product core's Resource of a service flow: one resource of a released flow's define
// (its alias, title, referenced row and that row's entity).
package kd.isc.iscb.platform.core.sf;

import java.util.Map;
import java.util.Objects;

import kd.isc.iscb.util.dt.D;

public class Resource {
	/** The kind of a resource: the entity of the rows it references. */
	public static class Category {
		private final String entityType;

		Category(String entityType) {
			this.entityType = entityType;
		}

		public String getEntityType() {
			return entityType;
		}
	}

	private final String name;
	private final String title;
	private final long id;
	private final Category category;

	/** A resource from its define: {name, title, id, category}. */
	Resource(Map<String, Object> define) {
		this.name = D.s(define.get("name"));
		this.title = D.s(define.get("title"));
		this.id = D.l(define.get("id"));
		this.category = new Category(D.s(define.get("category")));
	}

	public String name() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public long getId() {
		return id;
	}

	public Category getCategory() {
		return category;
	}

	/** The same row referenced under another alias is the same resource. */
	@Override
	public boolean equals(Object o) {
		return o instanceof Resource && ((Resource) o).id == id
				&& Objects.equals(((Resource) o).category.entityType, category.entityType);
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}
}
