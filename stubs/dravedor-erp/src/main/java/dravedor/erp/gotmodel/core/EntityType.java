// Stands in for the Dravedor ERP platform's enum dravedor.erp.gotmodel.core.EntityType.
package dravedor.erp.gotmodel.core;

/** Kinds of GOT model entities; the name is also the root element and the folder name of an entity file. */
public enum EntityType {
	Table, Enum, DataType, Form, Menu, MenuItem, Class
}
