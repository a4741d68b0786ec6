package com.norsalor.bridgegate.importUtils.dr;

public class RepositoryException extends Exception
{
}
