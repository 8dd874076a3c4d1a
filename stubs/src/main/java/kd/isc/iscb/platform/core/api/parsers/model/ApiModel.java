// Stand-in for the product core's ApiModel: one parsed API (number, name, service, description, parameters).
package kd.isc.iscb.platform.core.api.parsers.model;

import java.util.ArrayList;
import java.util.List;

public class ApiModel extends Model {
	private String number;
	private String name;
	private String service;
	private String description;
	private List<ApiParam> inputs = new ArrayList<>();
	private List<ApiParam> outputs = new ArrayList<>();

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<ApiParam> getInputs() {
		return inputs;
	}

	public void setInputs(List<ApiParam> inputs) {
		this.inputs = inputs;
	}

	public List<ApiParam> getOutputs() {
		return outputs;
	}

	public void setOutputs(List<ApiParam> outputs) {
		this.outputs = outputs;
	}
}
