/*
 * libufxogg is Debian's libogg under the name that SampleUtils.loadNativeLibraries loads: this
 * library holds no code of its own and is linked with --no-as-needed to -logg.
 */
typedef int ufxogg_empty_unit;
