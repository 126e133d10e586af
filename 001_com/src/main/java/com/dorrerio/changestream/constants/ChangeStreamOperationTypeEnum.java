/*
 * Change event kinds; their names are matched as they stand against each event's operationType.
 */
package com.dorrerio.changestream.constants;

public enum ChangeStreamOperationTypeEnum
{
  insert, delete, replace, update;
}
