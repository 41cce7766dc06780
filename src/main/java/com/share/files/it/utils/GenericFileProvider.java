/*
 * An empty FileProvider subclass; all URI-sharing behaviour comes from FileProvider.
 */
package com.share.files.it.utils;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {

}
