// Stand-in for the product core's CommonConstants: the platform's database of the product (route "ISCB").
package kd.isc.iscb.platform.core.constant;

import kd.bos.db.DBRoute;

public interface CommonConstants {
	DBRoute ISC_DB_ROUTE = DBRoute.of("ISCB");
}
