// Stand-in for the product core's WsdlOperation: one operation of an imported WSDL (name, namespace, the input and
// output message), as the import forms hand it over in JSON.
package kd.isc.iscb.platform.core.api.wsdl;

public class WsdlOperation {
	private String name;
	private String targetNamespace;
	private WsdlParameter inputParam;
	private WsdlParameter outputParam;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTargetNamespace() {
		return targetNamespace;
	}

	public void setTargetNamespace(String targetNamespace) {
		this.targetNamespace = targetNamespace;
	}

	public WsdlParameter getInputParam() {
		return inputParam;
	}

	public void setInputParam(WsdlParameter inputParam) {
		this.inputParam = inputParam;
	}

	public WsdlParameter getOutputParam() {
		return outputParam;
	}

	public void setOutputParam(WsdlParameter outputParam) {
		this.outputParam = outputParam;
	}
}
