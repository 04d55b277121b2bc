/*
 * Abstract ContentProvider base that keeps a separate inTransaction flag for each thread through a
 * ThreadLocal.
 */
package com.ValraDex.Humood_Al_Khudher;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
