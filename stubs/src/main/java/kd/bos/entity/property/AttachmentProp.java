// Stand-in for the kd.bos platform's AttachmentProp: a field of attached files.
package kd.bos.entity.property;

public class AttachmentProp extends FieldProp {
}
