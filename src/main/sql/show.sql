-- Show database schema: every table and column the app's queries name (FMDatabase).
-- Dates are seconds since the epoch in REAL columns. Durations of sessions are minutes.
-- Each table declares rowid as its key, so the ids that other tables keep stay fixed.
-- "-> t.rowid" marks a local reference, "-> t.serverId" one by server id.
-- Colour columns hold 0xRRGGBB, or -1 for none (booths: -2 for a transparent booth).

CREATE TABLE shows (rowid INTEGER PRIMARY KEY, name TEXT, startDate REAL, endDate REAL, localTimezone TEXT);

CREATE TABLE tracks (rowid INTEGER PRIMARY KEY, serverId TEXT, title TEXT);

-- type is NULL for regular sessions, 'Entertainment' for entertainment. exhibitorId -> exhibitors.serverId
CREATE TABLE sessions (rowid INTEGER PRIMARY KEY, serverId TEXT, title TEXT, description TEXT, locationDescription TEXT, type TEXT, exhibitorId TEXT);

-- trackId -> tracks.rowid, sessionId -> sessions.rowid
CREATE TABLE trackSessions (rowid INTEGER PRIMARY KEY, trackId INTEGER, sessionId INTEGER);

-- sessionId -> sessions.rowid, locationBoothId -> booths.serverId.
-- allowAddToSchedule: 0 refused, 1 allowed, 2 allowed with a registration warning.
CREATE TABLE schedules (rowid INTEGER PRIMARY KEY, serverId TEXT, sessionId INTEGER, date REAL, duration INTEGER, locationDescription TEXT, locationBoothId TEXT, allowAddToSchedule INTEGER, rowColor INTEGER);

-- sessionId -> sessions.rowid (name 'LimeSurvey' sends the rating to the survey page)
CREATE TABLE sessionAttributes (rowid INTEGER PRIMARY KEY, sessionId INTEGER, name TEXT, value TEXT, visible INTEGER);

-- scheduleId -> schedules.rowid (name 'Ratable' with value 'false' hides the rating block)
CREATE TABLE scheduleAttributes (rowid INTEGER PRIMARY KEY, scheduleId INTEGER, name TEXT, value TEXT, visible INTEGER);

CREATE TABLE speakers (rowid INTEGER PRIMARY KEY, serverId TEXT, name TEXT, title TEXT, company TEXT, bio TEXT, picture TEXT, sort_text TEXT);

-- scheduleId -> schedules.rowid, speakerId -> speakers.rowid
CREATE TABLE scheduleSpeakers (rowid INTEGER PRIMARY KEY, scheduleId INTEGER, speakerId INTEGER, role TEXT);

-- sessionId -> sessions.rowid. Shown only after holdUntil and before removeAfter (NULL: no limit).
CREATE TABLE sessionHandouts (rowid INTEGER PRIMARY KEY, serverId TEXT, sessionId INTEGER, name TEXT, permalink TEXT, holdUntil REAL, removeAfter REAL);

-- alpha is the list's index letter
CREATE TABLE exhibitors (rowid INTEGER PRIMARY KEY, serverId TEXT, name TEXT, description TEXT, website TEXT, phone TEXT, email TEXT, logoURL TEXT, contactName TEXT, contactTitle TEXT, alpha TEXT, rowColor INTEGER, sort_text TEXT);

-- A tree: parentId -> categories.rowid (0 at the top). The hierarchy tests are nested-set bounds:
-- a category's subtree is every category whose bounds lie inside its own.
CREATE TABLE categories (rowid INTEGER PRIMARY KEY, serverId TEXT, name TEXT, parentId INTEGER, lowerHierarchyTest INTEGER, upperHierarchyTest INTEGER);

-- exhibitorId -> exhibitors.rowid, categoryId -> categories.rowid
CREATE TABLE exhibitorCategories (rowid INTEGER PRIMARY KEY, exhibitorId INTEGER, categoryId INTEGER);

-- exhibitorId -> exhibitors.rowid (same publish window as sessionHandouts)
CREATE TABLE exhibitorHandouts (rowid INTEGER PRIMARY KEY, serverId TEXT, exhibitorId INTEGER, name TEXT, permalink TEXT, holdUntil REAL, removeAfter REAL);

-- exhibitorId -> exhibitors.rowid, duration in seconds, only format 'mp4' is listed
CREATE TABLE exhibitorVideos (rowid INTEGER PRIMARY KEY, serverId TEXT, exhibitorId INTEGER, name TEXT, permalink TEXT, duration INTEGER, thumbnail TEXT, format TEXT);

-- exhibitorId -> exhibitors.rowid
CREATE TABLE exhibitorAttributes (rowid INTEGER PRIMARY KEY, exhibitorId INTEGER, name TEXT, value TEXT, visible INTEGER);

-- type 'static' is a picture (GraphicMap), any other type an interactive map of booths (GLMap)
CREATE TABLE places (rowid INTEGER PRIMARY KEY, serverId TEXT, name TEXT, sortText TEXT, type TEXT, backgroundImage TEXT, backgroundImageScale REAL, offsetX REAL, offsetY REAL, width REAL, height REAL);

-- placeId -> places.rowid. Only type NULL or 'booth' is drawn. exhibitorId -> exhibitors.serverId
-- names the booth's main exhibitor when several share it (NULL: any).
CREATE TABLE booths (rowid INTEGER PRIMARY KEY, serverId TEXT, placeId INTEGER, number TEXT, type TEXT, backgroundColor INTEGER, exhibitorId TEXT);

-- boothId -> booths.rowid, exhibitorId -> exhibitors.rowid
CREATE TABLE boothExhibitors (rowid INTEGER PRIMARY KEY, boothId INTEGER, exhibitorId INTEGER);

-- boothId -> booths.rowid. A booth's outline: its points in rowid order, one booth after another.
CREATE TABLE boothCoordinates (rowid INTEGER PRIMARY KEY, boothId INTEGER, x REAL, y REAL);

-- website without the http:// prefix
CREATE TABLE localPlaces (rowid INTEGER PRIMARY KEY, serverId TEXT, name TEXT, type TEXT, subtype TEXT, description TEXT, website TEXT, address TEXT, latitude REAL, longitude REAL);

-- type NULL reads as "Book"
CREATE TABLE books (rowid INTEGER PRIMARY KEY, serverId TEXT, name TEXT, imageUrl TEXT, description TEXT, type TEXT);

-- bookId -> books.rowid
CREATE TABLE bookLinks (rowid INTEGER PRIMARY KEY, bookId INTEGER, name TEXT, url TEXT, price TEXT);

-- type 'document' or 'daily'
CREATE TABLE documents (rowid INTEGER PRIMARY KEY, serverId TEXT, name TEXT, url TEXT, type TEXT);

-- listed once date is past
CREATE TABLE pressItems (rowid INTEGER PRIMARY KEY, serverId TEXT, name TEXT, url TEXT, date REAL);

-- status is the alert's title. Sent once date is past. android 0 keeps it off Android.
CREATE TABLE conferenceAlerts (rowid INTEGER PRIMARY KEY, serverId TEXT, status TEXT, description TEXT, date REAL, android INTEGER);

-- A screen's JSON by name (ScreenRenderer, e.g. 'dashboard')
CREATE TABLE screens (rowid INTEGER PRIMARY KEY, name TEXT, json TEXT);

-- Treasure hunts: the attendee enters a goal's code. UserDatabase.completedGoals keeps
-- huntId -> hunts.serverId, goalCode -> huntGoals.code, goalId -> huntGoals.serverId.
CREATE TABLE hunts (rowid INTEGER PRIMARY KEY, serverId TEXT, name TEXT, description TEXT);

-- huntId -> hunts.serverId
CREATE TABLE huntGoals (rowid INTEGER PRIMARY KEY, serverId TEXT, huntId TEXT, code TEXT, name TEXT, description TEXT);
