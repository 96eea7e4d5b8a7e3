/*
 * Writes one string member, holding the wrapped result text, into the JSON generator taken from
 * the servlet's output parameters at construction.
 */
package com.lanvebex.cv.query.derivedobjsqueries;

import com.lanvebex.cv.CVServletParam;

import javax.json.stream.JsonGenerator;

/**
 * Write the json output
 */
public class DerivedObjsQueryJsonWriter
{
	private final JsonGenerator jsonGen;
	public final String wrapResult;

	public DerivedObjsQueryJsonWriter(CVServletParam cvServletParam, String wrapResult)
	{
		this.jsonGen = cvServletParam.getOutputParam().getJsonGen();
		this.wrapResult = wrapResult;
	}

	public void writeOutput()
	{
		// Writing a name/value pair requires the generator to be inside an open JSON object.
		jsonGen.write("EXPAND_RESULT", wrapResult);
	}
}
