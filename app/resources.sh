#!/usr/bin/env bash
# Debian's aapt2 links the app's res with the AARs' res against framework-res.apk: it writes R for
# com.solnotor.tgapp and for each library package, and the resources.apk and config Robolectric reads.
set -euo pipefail
aars=$1 main=$2 target=$3
framework=/usr/share/android-framework-res/framework-res.apk
flat=$target/aapt2 gen=$target/generated-sources/r config=$target/test-classes/com/android/tools
rm -rf "$flat" "$gen" && mkdir -p "$flat" "$gen" "$config"
links=() packages=()
for dir in "$aars"/*/; do
  name=$(basename "$dir")
  # API 31's android:lStar is not in the API 29 framework this links against (androidx.core 1.9).
  [ -d "$dir/res/values" ] && sed -i '/<attr name="android:lStar"\/>/d' "$dir"/res/values/*.xml
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$flat/$name.zip"
    links+=(-R "$flat/$name.zip")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
[ -d "$main/res" ] && aapt2 compile --dir "$main/res" -o "$flat/app.zip" && links+=(-R "$flat/app.zip")
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$target/resources.apk" -I "$framework" --manifest "$main/AndroidManifest.xml" \
  --java "$gen" --auto-add-overlay --warn-manifest-validation --extra-packages "$extra" "${links[@]}"
# The library's code reads that styleable index: alias it to the library's own lStar attribute.
core_r=$gen/androidx/core/R.java
if grep -q 'ColorStateListItem_lStar' "$core_r" && ! grep -q 'ColorStateListItem_android_lStar' "$core_r"; then
  sed -i 's/\(public static \(final \)\?int ColorStateListItem_lStar\)\(=[^;]*;\)/&\n    public static final int ColorStateListItem_android_lStar\3/' "$core_r"
fi
cat > "$config/test_config.properties" <<CONF
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.solnotor.tgapp
CONF
