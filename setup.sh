#!/usr/bin/env bash
# Copies the shipped config and data into the service's base folder, only where missing (a user's
# files are never overwritten), then starts the local test broker (stubs/broker.sh).
set -e
cd "$(dirname "$0")"
BASE=/home/debian/CONFIG/scenari
mkdir -p "$BASE/res/CONF" "$BASE/res/db-scenari"
for f in CONF/conf.json CONF/zona.json CONF/esecutore.json scenari.json; do
	[ -e "$BASE/res/$f" ] || cp "res/$f" "$BASE/res/$f"
done
bash stubs/broker.sh
