# Unpacks the AARs (classes into target/classes, res for aapt); makes R and the resource apk.
set -e
T=target; mkdir -p $T/aar $T/gen
res=""; pkgs=""
for aar in $(grep '\.aar$' $T/deps.properties | cut -d= -f2-); do
  d=$T/aar/$(basename $aar .aar); unzip -qo $aar -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $T/classes
  if [ -d $d/res ]; then
    grep -rl '<id name=' $d/res | xargs -r sed -i 's/<id name=/<item type="id" name=/'
    res="$res -S $d/res"; pkgs="$pkgs:$(sed -n 's/.* package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/app.apk --extra-packages ${pkgs#:}
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
