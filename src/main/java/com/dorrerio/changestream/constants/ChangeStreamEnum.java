/*
 * Fixed set of eight named constants, with no fields or behaviour attached.
 */
package com.dorrerio.changestream.constants;

public enum ChangeStreamEnum {
	MONITOR,
	DBMONITORING,
	NDConfigUI,
	MONCONFIG,
	CAVSCHEDULETASK,
	SAAS_DETAILS,
	CAVEXTENSION,
	NV_METADATA
}
