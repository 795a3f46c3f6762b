package cn.bmob.v3

/**
 * Empties the Bmob stand-in's tables, as a fresh cloud would be, so that no test sees another's rows.
 */
fun resetBmob() = synchronized(BmobObject.TABLES) { BmobObject.TABLES.clear() }
