#!/bin/bash
# A throw-away CA and one leaf cert for the fixed hosts the app calls, for local stand-ins.
# Out (target/certs): truststore.p12 (the CA only; give to the app JVM as javax.net.ssl.trustStore)
#                     leaf.p12       (leaf key + chain; the proxy presents it)
set -euo pipefail
BASE=$(cd "$(dirname "$0")/.." && pwd)
D=${CERT_DIR:-$BASE/target/certs}
# every fixed https host the app calls: the stand-ins of stubs/ answer for all of them
HOSTS=${HOSTS:-discord.com gateway.discord.gg cdn.discordapp.com media.discordapp.net freeimage.host catbox.moe 0x0.st \
  graphql.anilist.co api.jikan.moe kitsu.io itunes.apple.com api.deezer.com steamcommunity.com cdn.cloudflare.steamstatic.com \
  en.wikipedia.org play.google.com play-lh.googleusercontent.com www.googleapis.com www.youtube.com m.youtube.com \
  inv.nadeko.net pipedapi.kavin.rocks i.ytimg.com wsrv.nl users.roblox.com presence.roblox.com games.roblox.com \
  thumbnails.roblox.com apis.roblox.com www.roblox.com tr.rbxcdn.com app-updates.example}
PASS=changeit
mkdir -p "$D"; cd "$D"
[ -f truststore.p12 ] && [ -f leaf.p12 ] && exit 0
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=Local Stand-in CA" \
  -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" \
  -keyout ca.key -out ca.pem 2>/dev/null
SAN=$(for h in $HOSTS; do printf 'DNS:%s,' "$h"; done; printf 'IP:127.0.0.1')
openssl req -newkey rsa:2048 -nodes -subj "/CN=${HOSTS%% *}" -keyout leaf.key -out leaf.csr 2>/dev/null
printf 'subjectAltName=%s\nbasicConstraints=CA:FALSE\nkeyUsage=digitalSignature,keyEncipherment\nextendedKeyUsage=serverAuth\n' "$SAN" > leaf.ext
openssl x509 -req -in leaf.csr -CA ca.pem -CAkey ca.key -CAcreateserial -days 825 -extfile leaf.ext -out leaf.pem 2>/dev/null
openssl pkcs12 -export -inkey leaf.key -in leaf.pem -certfile ca.pem -name leaf -passout pass:$PASS -out leaf.p12
rm -f truststore.p12
keytool -importcert -noprompt -alias standin-ca -file ca.pem -keystore truststore.p12 -storetype PKCS12 -storepass $PASS >/dev/null
echo "certs in $D"
