-- Configuration of Debian's Prosody, the XMPP server the program and its tests use on 127.0.0.1:5222
-- (domain localhost, group chats on conference.localhost). .ci/servers starts it in the foreground
-- with XMPP_DIR set to its run directory (target/xmpp: pid file, logs, data) and registers the users
-- alice, bob and carol (password secret). No TLS: Smack 3.2.1 logs in with PLAIN on the plain socket.
local dir = ENV_XMPP_DIR
run_as_root = true
pidfile = dir .. "/prosody.pid"
data_path = dir .. "/data"
certificates = dir .. "/certs"
log = { info = dir .. "/prosody.log"; error = dir .. "/prosody.err" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
http_ports = { }
https_ports = { }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
modules_enabled = { "roster"; "saslauth"; "disco"; "vcard"; "ping"; "presence"; "message"; "iq"; "posix" }
modules_disabled = { "s2s"; "tls" }

VirtualHost "localhost"

Component "conference.localhost" "muc"
	restrict_room_creation = false
