#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes onto the class paths, resources for aapt) and packs
# the app's and the AARs' resources with Debian's aapt, as Robolectric reads them.
set -euo pipefail
target=$1
root=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # aar, classes folder
  local dir=$work/$(basename "$1" .aar)
  mkdir -p "$dir" && (cd "$dir" && jar xf "$1")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$2" && jar xf "$jar")
  done
  echo "$dir"
}

res_args=() packages=()
for aar in "$target"/aars/main/*.aar; do
  dir=$(unpack "$aar" "$target/classes")
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know AAPT2's short form of an id.
    { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes" > /dev/null
done

# framework-res.apk here is API 29: androidx.core wants android:attr/lStar (API 31).
mkdir -p "$work/lstar/res/values"
cat > "$work/lstar/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > "$work/lstar/res/values/attrs.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$work/lstar/AndroidManifest.xml" -S "$work/lstar/res" -I "$framework" \
  -F "$work/lstar.apk" 2> /dev/null

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -I "$framework" -I "$work/lstar.apk" \
  -S "$root/src/main/res" "${res_args[@]}" -A "$root/src/main/assets" --extra-packages "$extra" \
  -m -J "$target/generated-sources/r" -F "$target/resources.ap_" 2> "$work/aapt.log" || { cat "$work/aapt.log"; exit 1; }
# The app's own R.java is committed with its ids pinned by res/values/public.xml.
rm -f "$target/generated-sources/r/de/soldevel/couchpotatoplayer/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
EOF
