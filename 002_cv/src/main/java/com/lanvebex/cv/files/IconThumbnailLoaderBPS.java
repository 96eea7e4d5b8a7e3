/*
 * Reads the emxCustoIcon.properties page content through a print page command and turns each line
 * of the form emxFramework.<size>Icon.type_<type> = <icon> into a wildcard typing rule whose icon
 * is placed under /common/images/. Small icons feed the "icon" file type and large ones
 * "thumbnail_2d"; other file types get no rules from this loader.
 */
package com.lanvebex.cv.files;

import com.lanvebex.cv.HttpInvoker;
import com.lanvebex.cv.Registry;
import com.lanvebex.cv.misc.MatrixUtils;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Read the OOTB BPS Icons definitions
 *
 */
public class IconThumbnailLoaderBPS implements IconThumbnailLoader {

	// Lines like emxFramework.<size>Icon.type_<type> = <icon>
	private static Pattern PARSER = Pattern.compile("^emxFramework.(\\S+)Icon.type_(\\S+)\\s*=\\s*(\\S+)\\s*$");

	@Override
	public void refreshRules(String fileType, Context context, Registry registry, HttpInvoker httpInvoker, Builder builder) throws MatrixException {
		String data = MatrixUtils.runCommand(context, "print page $1 select $2 dump", "emxCustoIcon.properties", "content");

		// Lines that do not match are skipped; "emxFramework.smallIcon.type_Part = iconPart.gif"
		// yields size small, type Part and icon iconPart.gif. A read failure is rethrown as
		// MatrixException.
		try (LineNumberReader reader = new LineNumberReader(new StringReader(data));) {
			String line;
			while ((line = reader.readLine()) != null) {
				Matcher matcher = PARSER.matcher(line);
				if (!matcher.matches()) {
					continue;
				}

				String size = matcher.group(1);
				String type = matcher.group(2);
				String icon = matcher.group(3);

				// Add into the table
				if (fileType.equalsIgnoreCase("icon") && size.equalsIgnoreCase("small")) {
					builder.registerTypingRule(type, "*", "/common/images/" + icon);
				}
				if (fileType.equalsIgnoreCase("thumbnail_2d") && size.equalsIgnoreCase("large")) {
					builder.registerTypingRule(type, "*", "/common/images/" + icon);
				}
			}
		} catch (IOException e) {
			throw new MatrixException(e);
		}
	}
}
