# Unpacks the AARs' classes and makes R and target/resources.ap_ with aapt.
set -e; cd target; rm -rf aar gen; mkdir aar gen; res=; pk=
for a in dependency/*.aar; do
  d=aar/$(basename $a .aar); unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d classes; done
  [ ! -d $d/res ] || { grep -rl '<id ' $d/res | xargs -r sed -i 's/<id /<item type="id" /g'; res="$res -S $d/res"; }
  [ ! -s $d/R.txt ] || pk=$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  --extra-packages ${pk#:} -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.ap_
javac -d classes $(find gen -name R.java)
