#!/usr/bin/env bash
# Build step (run by Maven's antrun in generate-sources): Maven puts no AAR on a class path,
# so each AAR that target/aar holds has its classes merged into target/classes, and the
# resources of the app and of every AAR are linked by Debian's aapt into target/resources.ap_,
# which Robolectric loads (test_config.properties), with the libraries' R classes beside it.
set -euo pipefail
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/aar-x $t/classes $t/test-classes/com/android/tools
rm -rf $t/generated-sources/aapt && mkdir -p $t/generated-sources/aapt
res=() packages=()
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d" && unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d $t/classes
    done
    # aapt2 wrote these AARs' values; aapt (1) knows an id only as an item, and its
    # framework (API 29) lacks android:lStar.
    [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' {} +
    rm -rf $t/classes/META-INF/*.SF $t/classes/META-INF/*.RSA $t/classes/META-INF/*.DSA $t/classes/META-INF/versions $t/classes/module-info.class
    touch "$d/.done"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# aapt's framework (API 29) knows no camera or microphone service type; Robolectric reads the
# source manifest, so aapt links a copy without the service types.
mkdir -p $t/aapt && sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $t/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M $t/aapt/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $framework -F $t/resources.ap_ -J $t/generated-sources/aapt \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The first commit's own R classes are the one copy of these two.
rm -f $t/generated-sources/aapt/com/telvania/chat/R.java $t/generated-sources/aapt/androidx/viewpager/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.telvania.chat
PROPS
