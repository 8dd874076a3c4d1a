// Stand-in for the kd.bos platform's AbstractMobFormPlugin: the base of mobile forms' plug-ins.
package kd.bos.form.plugin;

public class AbstractMobFormPlugin extends AbstractFormPlugin {
}
