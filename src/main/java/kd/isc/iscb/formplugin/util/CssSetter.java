/*
 * Builds a style of 80% width and 75% height for a lookup window, and casts the event's show
 * parameter to a list show parameter.
 */
package kd.isc.iscb.formplugin.util;

import kd.bos.form.StyleCss;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;

public class CssSetter {

    public static void setF7WindowSize(BeforeF7SelectEvent evt) {
        StyleCss css = new StyleCss();
        css.setWidth("80%");
        css.setHeight("75%");

        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
    }
}
