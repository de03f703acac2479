set -e
cd "$(dirname "$0")"
aars=../aars/target/aar
out=target/generated-sources/r
mkdir -p $out target/test-classes/com/android/tools
res=""; pkgs="com.prilano.library:com.prilano.library.video:com.brightcove.player"
for d in $aars/*/; do
  [ -d $d/res ] && res="$res -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  pkgs="$pkgs:$p"
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $out -F target/resources.ap_ --extra-packages $pkgs
cat > target/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_custom_package=com.prilano.radio.library
P
