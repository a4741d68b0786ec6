package com.norsalor.bridgegate.format;

import com.norsalor.bridgegate.Field;

/**
 * Turns a parsed text value of a field into the value kept in a relation (a number, a date, ...).
 */
public interface DataFormatter
{
 public FormatResult format(Object value, Field field);
}
