#!/usr/bin/env bash
# Makes the stand-in catalog's audio (stubs/data/catalog/<folder>/*.m4a): 16 s, 44.1 kHz stereo AAC tones,
# from tracks.tsv. Click: a blip on each beat; Keys: the key's major triad; Bass: the root an octave down.
set -euo pipefail
cd "$(dirname "$0")"
grep -v '^#' tracks.tsv | while IFS=$'\t' read -r folder root tempo tracks; do
  for track in $tracks; do
    case "$track" in
      Click.m4a) expr="0.3*sin(2*PI*1000*t)*lt(mod(t\,60/$tempo)\,0.03)" ;;
      Keys.m4a)  expr="0.2*sin(2*PI*$root*t)+0.15*sin(2*PI*$root*1.2599*t)+0.15*sin(2*PI*$root*1.4983*t)" ;;
      Bass.m4a)  expr="0.35*sin(2*PI*$root/2*t)" ;;
    esac
    ffmpeg -hide_banner -loglevel error -y -f lavfi -i "aevalsrc='$expr|$expr':s=44100:d=16" \
      -c:a aac -b:a 32k "$folder/$track" < /dev/null
  done
done
