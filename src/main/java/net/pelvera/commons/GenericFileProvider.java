package net.pelvera.commons;

import provider.FileProviderCompat;

/**
 * Declares no members; all behaviour comes from FileProviderCompat.
 */
public class GenericFileProvider extends FileProviderCompat
{
}
