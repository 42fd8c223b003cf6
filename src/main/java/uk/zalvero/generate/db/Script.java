/*
 * A plain holder that fetchScriptObject fills from one table row.
 */
package uk.zalvero.generate.db;

/**
 * One saved script: its title and its source as the user wrote it.
 */
public class Script {
	public String name;
	public String src;
}
