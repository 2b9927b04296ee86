/*
 * Module record for cross-reference files, adding no fields to the base record.
 */
package app.module.index;

import java.io.Serializable;

public class XrefModule extends ModuleRecord implements Serializable {
}
