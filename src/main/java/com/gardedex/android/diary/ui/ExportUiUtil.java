/*
 * Declares a public class with no fields or methods.
 */
package com.gardedex.android.diary.ui;

public class ExportUiUtil
{
}
