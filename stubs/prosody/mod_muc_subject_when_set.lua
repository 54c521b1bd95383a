-- Prosody module for the app's XMPP server (loaded on the MUC component by prosody.cfg.lua):
-- a joining occupant is sent the room's subject only when one was set. The app takes every
-- groupchat message of a room as a new message of the group chat, so the empty subject that
-- prosody sends on each join would show as an unread, empty message each time a chat loads.
module:hook("muc-occupant-session-new", function(event)
	if event.room._data.subject == nil then
		return true; -- handled: the subject handler (priority 20) is not run
	end
end, 30); -- after the history (50), before the subject (20)
