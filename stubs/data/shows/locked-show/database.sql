CREATE TABLE places (serverId TEXT, name TEXT, backgroundImage TEXT, locationTechnology TEXT);
CREATE TABLE conferenceAlerts (serverId TEXT, date INTEGER, title TEXT, message TEXT);
CREATE TABLE screens (serverId TEXT, name TEXT, title TEXT, html TEXT);
INSERT INTO screens VALUES ('scr-1', 'dashboard', 'Members Meeting', '<p>Welcome, members.</p>');
