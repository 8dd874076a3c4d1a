// Stand-in for the kd.bos platform's TextEdit.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
