/*
 * Test-only copy of ACRA 4.2.3's org.acra.ReflectionCollector (ch.acra:acra:4.2.3, Apache License 2.0), ahead of
 * the library on the test classpath. Robolectric gives android.os.Build a public instance field, where ACRA's
 * Field.get(null) throws and ends the report's data collection before its CUSTOM_DATA; this copy skips instance
 * fields, as a device's Build has none. Otherwise the same.
 */
package org.acra;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ReflectionCollector {

	/** NAME=value lines of the class's public static fields. */
	public static String collectConstants(Class<? extends Object> someClass) {
		StringBuilder result = new StringBuilder();
		for (Field field : someClass.getFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			result.append(field.getName()).append("=");
			try {
				result.append(field.get(null).toString());
			} catch (IllegalArgumentException e) {
				result.append("N/A");
			} catch (IllegalAccessException e) {
				result.append("N/A");
			}
			result.append("\n");
		}
		return result.toString();
	}

	/** getX=value lines of the class's public getters without arguments; failing ones are left out. */
	public static String collectStaticGettersResults(Class<? extends Object> someClass) {
		StringBuilder result = new StringBuilder();
		for (Method method : someClass.getMethods()) {
			if (method.getParameterTypes().length == 0 && (method.getName().startsWith("get") || method.getName().startsWith("is"))
					&& !method.getName().equals("getClass")) {
				try {
					result.append(method.getName()).append('=').append(method.invoke(null, (Object[]) null)).append("\n");
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			}
		}
		return result.toString();
	}
}
