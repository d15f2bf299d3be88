/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), whose native libraries do not load on the JVM.
 * It hands every call on to android.database.sqlite, so it opens plain SQLite files only: it cannot
 * apply the key or the cipher pragmas to them. The password is accepted and not applied, and
 * rawExecSQL of "PRAGMA cipher_*" / "PRAGMA kdf_iter" statements is a no-op (plain SQLite has no
 * such pragmas). Written from what this app calls; not the library's source.
 */
package net.sqlcipher

/** The cursor type the stand-in SQLiteDatabase returns: an android.database.Cursor. */
interface Cursor : android.database.Cursor
