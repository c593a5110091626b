#!/bin/sh
# Stand-in for a LAN with the desktop on it: runs WdsDiscoveryTest (real mDNS between the wizard
# and the WdsDesktop stand-in) in a network namespace of its own with only loopback, so no
# multicast reaches this machine's network. Needs root (or user namespaces) and a warm Maven repo.
# Run from the project directory, e.g. in .ci/run: sh stubs/wds-mdns-test.sh
exec unshare -n sh -c 'ip link set lo up && ip link set lo multicast on &&
	exec mvn -o -B test -Dtest=WdsDiscoveryTest -Dnet.mdns.port=5353'
