package shared.cvshelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The version control header of a class, kept at run time.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Cvs
{
	/**
	 * Kept at run time, so reflection can read this text from the annotated class.
	 */
	String header();
}
