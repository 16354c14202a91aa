#!/bin/sh
# Starts one MIDlet in the emulator window with the Siemens device: ./run.sh 006_dictionary
# Its phone folder is target/phone (the MIDlet's shipped files from phone/ are copied there on the first run).
set -e
cd "$(dirname "$0")"
part=${1%/}
case $part in
  001_part) midlet=ConvertThis2 ;;
  002_part) midlet=SMSextension ;;
  003_jnx) midlet=AbkRepair ;;
  004_mendelejew) midlet=com.jb.mendelejew.Mendelejew ;;
  005_XRally) midlet=com.sellaza.games.XRally.XRallyMain ;;
  006_dictionary) midlet=dictionary.SearchDict ;;
  007_part) midlet=Midlet ;;
  008_unnamed) midlet=unnamed.MIDlet1 ;;
  *) echo "usage: ./run.sh 001_part|002_part|...|008_unnamed" >&2; exit 2 ;;
esac
mvn -B -q install -DskipTests -pl "$part" -am
mvn -B -q dependency:build-classpath -pl "$part" -Dmdep.includeScope=test -Dmdep.outputFile=target/run.cp
phone=$part/target/phone
if [ ! -d "$phone" ]; then mkdir -p "$phone"; [ -d "$part/phone" ] && cp -r "$part/phone/." "$phone"; fi
jad=$(ls "$part"/*.jad 2>/dev/null | head -n 1)
exec java -Dfile.encoding=ISO-8859-1 -Dphone.folder="$phone" --add-exports java.desktop/sun.awt.image=ALL-UNNAMED \
  -cp "$part/target/classes:$(cat "$part/target/run.cp")" org.microemu.app.Main \
  --device siemens/device.xml --impl siemens.PhoneSetup --appclassloader system \
  ${jad:+--propertiesjad "$jad"} $midlet
