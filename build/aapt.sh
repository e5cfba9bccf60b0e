#!/usr/bin/env bash
# Compiles the app's resources with every AAR's res/ through Debian's aapt: R.java for the app package and
# for each package whose R the code or an AAR reads, the resources file (.ap_) that Robolectric loads,
# and the test_config.properties that points Robolectric at it.
# First it unpacks each AAR beside itself and puts its classes.jar (and libs/*.jar) into the classes dir,
# where javac and the tests see them.
# Arguments: project dir, AAR dir, R output dir, build dir, framework-res.apk, classes dir.
set -euo pipefail
base=$1 aars=$2 rdir=$3 target=$4 framework=$5 classes=$6
mkdir -p "$classes"
while IFS= read -r aar; do
    dir=${aar%.aar}
    [ -d "$dir" ] && [ "$dir" -nt "$aar" ] && continue
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$classes" && jar xf "$jar" && rm -rf META-INF)
    done
done < <(find "$aars" -name '*.aar' | sort)
app=com.screenshot.REC.screen.recorder.free.durecorder
# Packages whose R the code imports, beside those of the AARs' manifests.
extra=(android.support.v7.appcompat android.support.v4 android.support.customtabs com.androidnetworking
       playup.notification com.daldato.notify.ui appmessage.android.support.compat)

res=()
[ -d "$base/src/main/res" ] && res+=(-S "$base/src/main/res")
while IFS= read -r manifest; do
    dir=$(dirname "$manifest")
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)
    [ -n "$pkg" ] && extra+=("$pkg")
done < <(find "$aars" -name AndroidManifest.xml | sort)
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

mkdir -p "$rdir" "$target/test-config/com/android/tools"
packages=$(printf '%s\n' "${extra[@]}" | grep -vx "$app" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
    "${res[@]}" "${assets[@]}" -I "$framework" -J "$rdir" -F "$target/resources.ap_" \
    --extra-packages "$packages"

cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=$app
PROPS
