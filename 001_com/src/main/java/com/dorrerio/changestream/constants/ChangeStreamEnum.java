/*
 * Module identifiers; a watcher's module name becomes part of its resume token file name.
 */
package com.dorrerio.changestream.constants;

public enum ChangeStreamEnum
{
  MONITOR, DBMONITORING, NDConfigUI, MONCONFIG, CAVSCHEDULETASK, SAAS_DETAILS;
}
