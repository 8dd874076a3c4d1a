// Stand-in for the kd.bos platform's IClientViewProxy: sends actions to the client's controls.
package kd.bos.form;

public interface IClientViewProxy {
	void invokeControlMethod(String key, String method, Object... args);
}
