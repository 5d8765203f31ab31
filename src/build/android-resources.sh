#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied to target/aars, puts their classes on the
# class path (target/classes), makes R with Debian's aapt from the app's and the AARs' resources,
# and writes the test_config.properties through which Robolectric finds them.
set -euo pipefail
base=$1
target=$2
aars=$target/aars
exploded=$target/exploded-aars
classes=$target/classes
mkdir -p "$exploded" "$classes" "$target/generated-sources/aapt"
res_args=()
packages=()
for aar in "$aars"/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$exploded/$name
	if [ ! -d "$dir" ]; then
		unzip -q -o "$aar" -d "$dir"
	fi
	if [ -f "$dir/classes.jar" ]; then
		unzip -q -o "$dir/classes.jar" -d "$classes"
	fi
	for jar in "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
	done
	if [ -d "$dir/res" ]; then
		res_args+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
	-M "$base/src/main/AndroidManifest.xml" \
	-S "$base/src/main/res" "${res_args[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J "$target/generated-sources/aapt" \
	--extra-packages "$extra" \
	-F "$target/resources.ap_"
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.ixvomex.lunayapps
PROPS
