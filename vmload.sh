#!/bin/sh
# Lays out the application directory (this folder) and starts the downloader with the arguments
# given: builds the jars if needed, compiles the stand-in plug-in, links ffmpeg, rtmpdump and the
# getdata stand-in under lib/, puts DorriFen.jar and VMLoad.exe here. See README.
set -e
cd "$(dirname "$0")"
[ -f target/VMLoad.jar ] && [ -f target/DorriFen.jar ] || mvn -q -B -DskipTests package
[ -f plugins/services/LocalMedia.class ] || javac -cp target/VMLoad.jar -d . stubs/plugins/services/*.java
mkdir -p lib/ffmpeg/win lib/rtmpdump/win lib/libofa/win
ln -sf "$(command -v ffmpeg)" lib/ffmpeg/win/ffmpeg
ln -sf "$(command -v rtmpdump)" lib/rtmpdump/win/rtmpdump
ln -sf ../../../stubs/getdata lib/libofa/win/getdata
[ -f DorriFen.jar ] || cp target/DorriFen.jar DorriFen.jar
cp stubs/VMLoad.exe VMLoad.exe
exec java -jar target/VMLoad.jar "$@"
