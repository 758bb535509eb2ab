#!/usr/bin/env bash
# Starts the gateway stand-in and CellBackup in MicroEmulator's window (a phone skin), on a fresh
# copy of the stand-ins' data in target/run. Close the window to stop both.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
rm -rf target/run && mkdir -p target/run
cp -r stubs/data target/run/gateway
cp stubs/contacts.txt target/run/contacts.txt
java -cp stubs/target/stubs.jar gateway.Gateway target/run/gateway > target/run/gateway.out 2>&1 &
GATEWAY=$!
trap 'kill $GATEWAY' EXIT
java -Dpim.contacts=target/run/contacts.txt -cp "$(cat midlet/target/emulator.classpath)" \
  org.microemu.app.Main --rms memory midlet/target/CellBackup.jad
