/*
 * Subclasses the support library FileProvider without adding any behaviour of its own.
 */
package com.garvevik.nebula;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {
}
