// Stand-in for the survey-and-rewards SDK's custom parameters of a placement: key-value pairs, each
// with both a key and a value.
package com.fenlania.sdk;

import java.util.ArrayList;
import java.util.List;

public class PlacementCustomParameters {
	private final List<PlacementParameter> parameters = new ArrayList<>();

	public void addParameter(PlacementParameter parameter) throws PlacementCustomParametersException {
		if (parameter.key == null || parameter.value == null) {
			throw new PlacementCustomParametersException("A parameter needs a key and a value");
		}
		parameters.add(parameter);
	}

	public static class PlacementParameter {
		private String key;
		private String value;
	}

	public static class PlacementCustomParametersException extends Exception {
		PlacementCustomParametersException(String message) {
			super(message);
		}
	}
}
