/*
 * libufxvorbis is Debian's libvorbis under the name that SampleUtils.loadNativeLibraries loads:
 * this library holds no code of its own and is linked with --no-as-needed to -lvorbis.
 */
typedef int ufxvorbis_empty_unit;
