#!/usr/bin/env bash
# Abre las AAR que copió Maven (target/aar): sus clases van a target/classes y sus recursos, con los
# de la app, pasan por aapt a target/caja.apk, que Robolectric carga. El R de la app es el de
# src/main/java; los R de las bibliotecas se compilan aquí.
set -euo pipefail
cd "$(dirname "$0")"
t=target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/gen
res=() paquetes=()
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d $t/classes
    done
    # aapt 1 no lee <id name="x"/>
    [ -d "$d/res/values" ] && sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' "$d"/res/values/*.xml
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${paquetes[*]}")
aapt package -f -m -J $t/gen -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --auto-add-overlay --extra-packages "$extra" -I $fw -A src/main/assets -F $t/caja.apk
rm -f $t/gen/cl/zaltarex/caja/R.java
find $t/gen -name R.java > $t/r-bibliotecas.txt
javac -nowarn -d $t/classes @$t/r-bibliotecas.txt
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/caja.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=cl.zaltarex.caja
EOF
