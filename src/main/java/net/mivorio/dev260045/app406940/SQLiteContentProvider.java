/*
 * Abstract ContentProvider base that keeps a per-thread Boolean flag field.
 */
package net.mivorio.dev260045.app406940;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> threadFlag = new ThreadLocal<>();
}
