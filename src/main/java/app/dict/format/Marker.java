/*
 * Declares an empty type with no fields or methods.
 */
package app.dict.format;

public class Marker
{
}
