-- Configuration of Debian's prosody as the app's XMPP server (chat, groups and admin messages of
-- hudong/*, reached by hudong.XmppConnection through CMSettings' XMPP host, jid and password).
-- It is read by stubs/prosody/start.sh, which passes the paths and the port in the environment:
--   MLPLAYER_XMPP_DATA    directory for accounts, rooms, offline messages, pid and logs
--   MLPLAYER_XMPP_PORT    client (c2s) port on 127.0.0.1
--   MLPLAYER_XMPP_DOMAIN  XMPP domain of the accounts (default "localhost"); rooms live on
--                         "conference." .. that domain
--   MLPLAYER_XMPP_MODULES this directory (its mod_*.lua modules)
-- Nothing here is owned by root or lives outside the data directory.

local data_dir = ENV_MLPLAYER_XMPP_DATA or error("MLPLAYER_XMPP_DATA is not set")
local port = tonumber(ENV_MLPLAYER_XMPP_PORT or "") or error("MLPLAYER_XMPP_PORT is not set")
local domain = ENV_MLPLAYER_XMPP_DOMAIN or "localhost"

data_path = data_dir
plugin_paths = { ENV_MLPLAYER_XMPP_MODULES }
pidfile = data_dir .. "/prosody.pid"
certificates = data_dir
log = {
	info = data_dir .. "/prosody.log";
	error = data_dir .. "/prosody.err";
}

-- CI and the start run as whatever user they are; prosody must not switch to its own system user
-- (it could not write the data directory then).
run_as_root = true

-- Only the client port, only on this machine. No server-to-server links, no HTTP.
interfaces = { "127.0.0.1" }
local_interfaces = { "127.0.0.1" }
c2s_interfaces = { "127.0.0.1" }
c2s_ports = { port }
s2s_ports = { }
component_ports = { }
http_ports = { }
https_ports = { }
c2s_direct_tls_ports = { }

modules_enabled = {
	"disco";    -- service discovery: XmppConnection finds the MUC service through it
	"roster";
	"saslauth";
	"private";
	"vcard_legacy";
	"ping";
	"time";
	"version";
	"posix";
}
modules_disabled = {
	"s2s";      -- no federation
}

-- Local test server without certificates: Smack connects in plain text and logs in with PLAIN.
authentication = "internal_hashed"
storage = "internal"
c2s_require_encryption = false
s2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = false

VirtualHost (domain)

-- Group chats of the app (CMChat joins "<room>@conference.<domain>" with its own jid as nick).
-- Rooms are usable as soon as they are joined and stay when their last member leaves; history
-- is kept so a member who comes back gets what was said since (DiscussionHistory "since").
Component ("conference." .. domain) "muc"
	restrict_room_creation = false
	muc_room_locking = false
	muc_room_default_persistent = true
	muc_room_default_public = true
	muc_room_default_members_only = false
	muc_room_default_history_length = 50
	max_history_messages = 50
	-- A disbanded group's room is gone at once: the learning server may make a room of that name
	-- again (its seed's groups come back when it restarts)
	muc_tombstones = false
	modules_enabled = { "muc_subject_when_set" }
