#!/usr/bin/env bash
# Makes the bundled tracks: two short tagged Ogg Vorbis tones in each screen's playlist folder
# (src/main/assets/AudioN/playlist_k). Needs sox and vorbis-tools (apt-get install sox vorbis-tools).
set -euo pipefail
mkdir -p "$(dirname "$0")/../src/main/assets" && cd "$(dirname "$0")/../src/main/assets"
tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT
sox -n -r 8000 -b 16 -c 1 "$tmp/1.wav" synth 1.5 sine 440 fade 0.05 1.5 0.2
sox -n -r 8000 -b 16 -c 1 "$tmp/2.wav" synth 1.5 sine 660 fade 0.05 1.5 0.2
n=0
for screen in 95250:0 95253:1 95256:2 95257:3 95258:4 95260:6 95275:7 95276:8 95277:9 95278:10 \
    95279:11 95280:12 95284:15 95286:17 95287:18 95288:19 95289:20 95290:21 95291:22 95294:24 \
    95295:25 95296:26 95297:27 95298:28 95299:29 95300:30 95301:31 95302:32; do
  n=$((n + 1)) dir=Audio${screen%:*}/playlist_${screen#*:}
  mkdir -p "$dir"
  for t in 1 2; do
    title="Tone $([ $t = 1 ] && echo A || echo B)"
    oggenc -Q -q -1 --resample 8000 -t "$title" -a "Audio Player" -l "Playlist $n" -d 2024 \
      -c YEAR=2024 -o "$dir/track_$t.ogg" "$tmp/$t.wav"
  done
done
