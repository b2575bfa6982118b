#!/usr/bin/env bash
# Build step Maven runs before compiling: puts the support libraries' classes (served as .aar)
# where javac and Robolectric see them, and has aapt make R and the resource apk Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar-tmp
unpack() { # aar folder, classes folder
	for aar in "$1"/*.aar; do
		[ -e "$aar" ] || continue
		unzip -p "$aar" classes.jar > $T/aar-tmp/classes.jar
		unzip -qo $T/aar-tmp/classes.jar -d "$2" -x 'META-INF/*'
	done
}
unpack $T/aars $T/classes
unpack $T/test-aars $T/test-classes
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
	-I /usr/share/android-framework-res/framework-res.apk \
	--custom-package com.obvotix.incontrol.ha.library \
	-J $T/generated-sources/r -F $T/resources.ap_
# The first commit holds its own Manifest class in that package.
rm -f $T/generated-sources/r/com/obvotix/incontrol/ha/library/Manifest.java
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.obvotix.incontrol.ha.library
PROPS
