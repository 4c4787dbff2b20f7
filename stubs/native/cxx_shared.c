/*
 * Stand-in for libc++_shared, the C++ runtime that NumberEight.load() loads before the
 * native core. The core's stand-in (necore.c) is plain C and needs nothing from it, so this
 * library is empty.
 */
