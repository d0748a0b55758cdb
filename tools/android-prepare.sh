#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project root. Unpacks the AndroidX AARs that the dependency plugin
# copied to target/aar/{main,test} into target/classes and target/test-classes, packs the app's resources and
# assets with Debian's aapt into target/resources.ap_ (the R the code compiles against is the tracked R.java),
# writes Robolectric's test config, and makes the stand-in server's certificate (stubs/).
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar-x" "$T/gen"

# AARs: classes.jar and libs/*.jar go on the class path; res/ and the package name go to aapt.
if [ ! -f "$T/aar-x/.done" ]; then
  for scope in main test; do
    out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
    for aar in "$T/aar/$scope"/*.aar; do
      name=$(basename "$aar" .aar)
      [ "$scope" = test ] && [ -f "$T/aar/main/$name.aar" ] && continue
      d=$T/aar-x/$scope/$name
      rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
      for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
      done
      # aapt 1 predates some values syntax: <id name="x"/> and android:lStar (API 31).
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
          -e 's#[[:space:]]android:lStar="[^"]*"##g' -e '/name="android:lStar"/d' {} +
        find "$d/res" -name '*.xml' -exec sed -i -E 's#[[:space:]]android:lStar="[^"]*"##g' {} +
      fi
    done
  done
  touch "$T/aar-x/.done"
fi

res=(); pkgs=()
for d in "$T"/aar-x/main/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf "$T/gen"; mkdir -p "$T/gen"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  "${assets[@]}" -I "$FW" -J "$T/gen" -F "$T/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The libraries read their own R classes; the app's R is the tracked one, so its generated copy is left out.
find "$T/gen" -name R.java ! -path "*/com/calvetro/app/R.java" > "$T/gen/sources.txt"
javac -nowarn -d "$T/classes" @"$T/gen/sources.txt"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.calvetro.app
EOF

[ -f "$T/stub-tls.p12" ] || keytool -genkeypair -keystore "$T/stub-tls.p12" -storetype PKCS12 -storepass changeit \
  -alias stub -keyalg RSA -dname CN=game-server.example -ext SAN=dns:game-server.example,dns:updates.example \
  -validity 3650 >/dev/null 2>&1
