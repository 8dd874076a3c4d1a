/*
 * Declares one public class with no declared fields or methods.
 */
package kd.isc.iscb.formplugin.sf;

public class MessagePublisherEditorFormPlugin {
}
