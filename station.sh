#!/bin/bash
# The station for the app to listen to: Debian's Icecast 2 on 127.0.0.1:8000, mount /radio,
# fed a looped MP3 of silence.
#   ./station.sh start "Artist - Song"   installs and starts it (if it isn't up) and sets the title
#   ./station.sh title "Other - Song"    sets the title
set -e
dir=${TMPDIR:-/tmp}/radio-station
url=http://127.0.0.1:8000

title() {
	for i in $(seq 50); do
		curl -sfG -o /dev/null -u admin:radio --data-urlencode "song=$1" \
			"$url/admin/metadata?mount=/radio&mode=updinfo" && return
		sleep 0.2
	done
	echo "station: no /radio at $url" >&2
	return 1
}

case "$1" in
title) title "$2" ;;
start)
	if ! curl -s -o /dev/null "$url/status-json.xsl"; then
		if ! command -v icecast2 lame pv > /dev/null; then
			apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q icecast2 lame pv
		fi
		mkdir -p "$dir"
		install -d -o icecast2 "$dir/log"
		cat > "$dir/icecast.xml" <<XML
<icecast>
	<limits><burst-size>0</burst-size></limits>
	<authentication>
		<source-password>radio</source-password>
		<admin-user>admin</admin-user>
		<admin-password>radio</admin-password>
	</authentication>
	<listen-socket><port>8000</port><bind-address>127.0.0.1</bind-address></listen-socket>
	<mount><mount-name>/radio</mount-name><mp3-metadata-interval>4000</mp3-metadata-interval></mount>
	<paths>
		<logdir>$dir/log</logdir>
		<webroot>/usr/share/icecast2/web</webroot>
		<adminroot>/usr/share/icecast2/admin</adminroot>
	</paths>
	<security><changeowner><user>icecast2</user><group>icecast</group></changeowner></security>
</icecast>
XML
		head -c 1764000 /dev/zero | lame -r -s 44.1 -b 32 -t --quiet - "$dir/silence.mp3" 2> /dev/null
		icecast2 -b -c "$dir/icecast.xml" > /dev/null
		until curl -s -o /dev/null "$url/status-json.xsl"; do sleep 0.2; done
		(while cat "$dir/silence.mp3"; do :; done | pv -qL 4000 | curl -s -T - -u source:radio \
			-H 'Content-Type: audio/mpeg' -H 'Transfer-Encoding:' "$url/radio") > /dev/null 2>&1 &
	fi
	title "$2" ;;
*) echo "usage: $0 start|title \"Artist - Song\"" >&2; exit 2 ;;
esac
