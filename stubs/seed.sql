-- Seed show, dated relative to the moment the stub builds the file (UTC show): day 1 = yesterday, day 2 = today, day 3 = tomorrow, so past and future sessions, alerts, press items and handouts exist whenever the tests run.
-- Rows follow src/main/sql/show.sql. Semicolons end statements only (none inside text or comments).

INSERT INTO shows (rowid, name, startDate, endDate, localTimezone) VALUES
 (1, 'Tristar Show 2011', strftime('%s','now','start of day','-1 day','+8 hours'), strftime('%s','now','start of day','+1 day','+18 hours'), 'UTC');

INSERT INTO tracks (rowid, serverId, title) VALUES
 (1, 'T1', 'Clinical Research'),
 (2, 'T2', 'Practice Management');

INSERT INTO sessions (rowid, serverId, title, description, locationDescription, type, exhibitorId) VALUES
 (1, 'S1', 'Opening Keynote: The Future of Urology', 'Where the field is heading over the next decade.' || char(10) || 'Open to all attendees.', 'Hall A', NULL, NULL),
 (2, 'S2', 'Robotic Surgery Update', 'Results from the latest multi-center trials.', 'Room 201', NULL, NULL),
 (3, 'S3', 'Practice Billing Workshop', 'Hands-on coding and billing for small practices. Registration required.', 'Room 105', NULL, NULL),
 (4, 'S4', 'Welcome Reception', 'Drinks and music on the harbor terrace.', 'Harbor Terrace', 'Entertainment', NULL),
 (5, 'S5', 'Stone Disease Panel', 'Experts debate current treatment guidelines.', 'Hall A', NULL, NULL),
 (6, 'S6', 'Laparoscopy Hands-on Lab', 'Small-group lab for registered participants only.', 'Lab 3', NULL, NULL),
 (7, 'S7', 'Acme Scope Live Demo', 'See the new Acme flexible scope at booth 101.', NULL, NULL, '1001');

INSERT INTO trackSessions (trackId, sessionId) VALUES
 (1, 1), (1, 2), (1, 5), (2, 3), (2, 6);

INSERT INTO schedules (rowid, serverId, sessionId, date, duration, locationDescription, locationBoothId, allowAddToSchedule, rowColor) VALUES
 (1, 'E1', 1, strftime('%s','now','start of day','-1 day','+9 hours'), 60, 'Hall A', NULL, 1, -1),
 (2, 'E2', 2, strftime('%s','now','start of day','-1 day','+14 hours'), 90, NULL, '2', 1, 16774348),
 (3, 'E3', 3, strftime('%s','now','start of day','+11 hours'), 120, 'Room 105', NULL, 2, -1),
 (4, 'E4', 4, strftime('%s','now','start of day','+19 hours'), 180, 'Harbor Terrace', NULL, 1, -1),
 (5, 'E5', 5, strftime('%s','now','start of day','+1 day','+9 hours'), 60, 'Hall A', NULL, 1, -1),
 (6, 'E6', 6, strftime('%s','now','start of day','+1 day','+13 hours'), 120, 'Lab 3', NULL, 0, -1),
 (7, 'E7', 7, strftime('%s','now','start of day','+1 day','+10 hours'), 30, NULL, '1', 1, -1);

INSERT INTO sessionAttributes (sessionId, name, value, visible) VALUES
 (1, 'Level', 'All attendees', 1),
 (2, 'LimeSurvey', 'yes', 0);

INSERT INTO scheduleAttributes (scheduleId, name, value, visible) VALUES
 (1, 'CME Credits', '1.0', 1),
 (4, 'Ratable', 'false', 0);

INSERT INTO speakers (rowid, serverId, name, title, company, bio, picture, sort_text) VALUES
 (1, 'SP1', 'Dr. Alice Morgan', 'Chair of Urology', 'Northside University Hospital', 'Alice Morgan leads the urology department at Northside and has chaired the program committee since 2008.', 'http://m.mobile-guide.example/aua11/files/speaker_morgan.png', 'MORGAN, ALICE'),
 (2, 'SP2', 'Dr. Ben Okafor', 'Robotic Surgery Fellow', 'Lakeside Medical Center', 'Ben Okafor studies outcomes of robot-assisted surgery.', NULL, 'OKAFOR, BEN'),
 (3, 'SP3', 'Carla Reyes', 'Practice Manager', 'Reyes Consulting', NULL, NULL, NULL);

INSERT INTO scheduleSpeakers (scheduleId, speakerId, role) VALUES
 (1, 1, 'Moderator'),
 (1, 2, NULL),
 (2, 2, 'Presenter'),
 (3, 3, NULL),
 (5, 1, NULL),
 (5, 3, 'Panelist');

INSERT INTO sessionHandouts (rowid, serverId, sessionId, name, permalink, holdUntil, removeAfter) VALUES
 (1, 'H1', 1, 'Keynote Slides', 'http://m.mobile-guide.example/aua11/files/keynote_slides.pdf', NULL, NULL),
 (2, 'H2', 5, 'Panel Reading List', 'http://m.mobile-guide.example/aua11/files/panel_reading.pdf', strftime('%s','now','start of day','+1 day','+9 hours'), NULL),
 (3, 'H3', 2, 'Robotics Outline (withdrawn)', 'http://m.mobile-guide.example/aua11/files/robotics_outline.pdf', NULL, strftime('%s','now','start of day'));

INSERT INTO exhibitors (rowid, serverId, name, description, website, phone, email, logoURL, contactName, contactTitle, alpha, rowColor, sort_text) VALUES
 (1, '1001', 'Acme Medical', 'Acme Medical makes flexible and rigid scopes for diagnosis and surgery.', 'www.acme-medical.example', '555 0100', 'info@acme-medical.example', 'http://m.mobile-guide.example/aua11/files/acme_logo.png', 'Dana Fields', 'Sales Director', 'A', -1, NULL),
 (2, '1002', 'BioInstruments Inc.', 'Robotic surgical systems and training.', 'http://www.bioinstruments.example', '555 0102', 'sales@bioinstruments.example', 'http://m.mobile-guide.example/aua11/files/bio_logo.png', NULL, NULL, 'B', 16777164, NULL),
 (3, '1003', 'Cystoscope Systems', 'Imaging systems for the urology office.', 'www.cystoscope.example', NULL, NULL, NULL, NULL, NULL, 'C', -1, NULL),
 (4, '1004', 'Zenith Pharma', 'Medicines for the urinary tract.', NULL, '555 0104', 'contact@zenith-pharma.example', NULL, 'Lee Park', NULL, 'Z', -1, 'ZENITH PHARMA');

INSERT INTO categories (rowid, serverId, name, parentId, lowerHierarchyTest, upperHierarchyTest) VALUES
 (1, 'C1', 'Devices', 0, 1, 6),
 (2, 'C2', 'Imaging', 1, 2, 3),
 (3, 'C3', 'Surgical Instruments', 1, 4, 5),
 (4, 'C4', 'Pharmaceuticals', 0, 7, 8);

INSERT INTO exhibitorCategories (exhibitorId, categoryId) VALUES
 (1, 2), (1, 3), (2, 3), (3, 2), (4, 4);

INSERT INTO exhibitorHandouts (rowid, serverId, exhibitorId, name, permalink, holdUntil, removeAfter) VALUES
 (1, 'XH1', 1, 'Acme Product Catalog', 'http://m.mobile-guide.example/aua11/files/acme_catalog.pdf', NULL, NULL),
 (2, 'XH2', 1, 'Acme Price List', 'http://m.mobile-guide.example/aua11/files/acme_prices.pdf', NULL, strftime('%s','now','start of day','+3 days')),
 (3, 'XH3', 2, 'BioInstruments Brochure', 'http://m.mobile-guide.example/aua11/files/bio_brochure.pdf', NULL, NULL),
 (4, 'XH4', 2, 'BioInstruments Launch Preview', 'http://m.mobile-guide.example/aua11/files/bio_launch.pdf', strftime('%s','now','start of day','+1 day','+12 hours'), NULL);

INSERT INTO exhibitorVideos (rowid, serverId, exhibitorId, name, permalink, duration, thumbnail, format) VALUES
 (1, 'XV1', 1, 'Acme Scope Demo', 'http://m.mobile-guide.example/aua11/files/acme_demo.mp4', 125, 'http://m.mobile-guide.example/aua11/files/acme_demo_thumb.png', 'mp4'),
 (2, 'XV2', 1, 'Acme Scope Demo (3GP)', 'http://m.mobile-guide.example/aua11/files/acme_demo.3gp', 125, 'http://m.mobile-guide.example/aua11/files/acme_demo_thumb.png', '3gp');

INSERT INTO exhibitorAttributes (exhibitorId, name, value, visible) VALUES
 (1, 'Founded', '1987', 1),
 (1, 'Internal Code', 'ACM-7', 0),
 (2, 'Specialty', 'Robotics', 1);

INSERT INTO places (rowid, serverId, name, sortText, type, backgroundImage, backgroundImageScale, offsetX, offsetY, width, height) VALUES
 (1, '1', 'Exhibit Hall', 'A', 'interactive', 'http://m.mobile-guide.example/aua11/files/exhibit_hall_400x360.png', 1.0, 0, 0, 400, 360),
 (2, '2', 'Convention Center', 'B', 'static', 'http://m.mobile-guide.example/aua11/files/convention_center.png', 1.0, 0, 0, 0, 0);

INSERT INTO booths (rowid, serverId, placeId, number, type, backgroundColor, exhibitorId) VALUES
 (1, '1', 1, '101', 'booth', -1, NULL),
 (2, '2', 1, '102', 'booth', -1, NULL),
 (3, '3', 1, '103', NULL, 13434879, NULL),
 (4, '4', 1, '104', 'booth', -1, '1004'),
 (5, '5', 1, 'ENTRANCE', 'booth', -2, NULL),
 (6, '6', 1, 'WC', 'facility', -1, NULL);

INSERT INTO boothExhibitors (boothId, exhibitorId) VALUES
 (1, 1), (2, 2), (3, 3), (4, 3), (4, 4);

INSERT INTO boothCoordinates (boothId, x, y) VALUES
 (1, 10, 10), (1, 110, 10), (1, 110, 80), (1, 10, 80),
 (2, 130, 10), (2, 230, 10), (2, 230, 80), (2, 130, 80),
 (3, 250, 10), (3, 350, 10), (3, 350, 80), (3, 250, 80),
 (4, 10, 120), (4, 160, 120), (4, 160, 200), (4, 10, 200),
 (5, 150, 300), (5, 250, 300), (5, 250, 340), (5, 150, 340),
 (6, 300, 300), (6, 340, 300), (6, 340, 340), (6, 300, 340);

INSERT INTO localPlaces (rowid, serverId, name, type, subtype, description, website, address, latitude, longitude) VALUES
 (1, 'LP1', 'Harbor Grill', 'Restaurants', 'Seafood', 'Fresh seafood with a view of the harbor.', 'www.harborgrill.example', '100 Harbor Way, Boston, MA', 42.3505, -71.0410),
 (2, 'LP2', 'Pier Fish House', 'Restaurants', 'Seafood', 'Casual fish and chips on the pier.', 'www.pierfish.example', '5 Pier Road, Boston, MA', 42.3520, -71.0450),
 (3, 'LP3', 'Liberty Steakhouse', 'Restaurants', 'Steakhouse', 'Steaks and chops, open late.', 'www.libertysteak.example', '22 Hanover Street, Boston, MA', 42.3630, -71.0550),
 (4, 'LP4', 'Seaport Hotel', 'Hotels', 'Downtown', 'Official show hotel, five minutes from the convention center.', 'www.seaporthotel.example', '1 Seaport Lane, Boston, MA', 42.3490, -71.0420),
 (5, 'LP5', 'Airport Inn', 'Hotels', 'Airport', NULL, 'www.airportinn.example', '300 Terminal Road, Boston, MA', 42.3660, -71.0200);

INSERT INTO books (rowid, serverId, name, imageUrl, description, type) VALUES
 (1, 'B1', 'Urology Pocket Handbook', 'http://m.mobile-guide.example/aua11/files/book_handbook.png', 'The pocket reference for residents and practitioners, 4th edition.', NULL),
 (2, 'B2', 'Journal of Clinical Urology', 'http://m.mobile-guide.example/aua11/files/book_journal.png', 'Peer-reviewed research, published monthly.', 'Journal');

INSERT INTO bookLinks (bookId, name, url, price) VALUES
 (1, 'Buy from the Publisher', 'http://publisher.example/handbook', '$49.95'),
 (1, 'E-book Edition', 'http://ebooks.example/handbook', '$29.99'),
 (2, 'Subscribe', 'http://journal.example/subscribe', NULL);

INSERT INTO documents (rowid, serverId, name, url, type) VALUES
 (1, 'D1', 'Final Program', 'http://m.mobile-guide.example/aua11/files/final_program.pdf', 'document'),
 (2, 'D2', 'Exhibit Hall Guide', 'http://m.mobile-guide.example/aua11/files/exhibit_guide.pdf', 'document'),
 (3, 'D3', 'Show Daily - Day 1', 'http://m.mobile-guide.example/aua11/files/daily_day1.pdf', 'daily'),
 (4, 'D4', 'Show Daily - Day 2', 'http://m.mobile-guide.example/aua11/files/daily_day2.pdf', 'daily');

INSERT INTO pressItems (rowid, serverId, name, url, date) VALUES
 (1, 'PR1', 'Tristar Show Opens With Record Attendance', 'http://m.mobile-guide.example/aua11/files/press_opening.pdf', strftime('%s','now','start of day','-1 day','+8 hours')),
 (2, 'PR2', 'New Stone Disease Guidelines Announced', 'http://m.mobile-guide.example/aua11/files/press_guidelines.pdf', strftime('%s','now','start of day','-1 day','+16 hours')),
 (3, 'PR3', 'Closing Press Conference', 'http://m.mobile-guide.example/aua11/files/press_closing.pdf', strftime('%s','now','start of day','+1 day','+17 hours'));

INSERT INTO conferenceAlerts (rowid, serverId, status, description, date, android) VALUES
 (1, 'A1', 'Welcome to Tristar Show 2011', 'Registration opens at 7:00 AM in the main lobby.' || char(13,10) || 'Updates: http://m.mobile-guide.example/aua11', strftime('%s','now','start of day','-1 day','+7 hours'), 1),
 (2, 'A2', 'Keynote recording available', 'The opening keynote can now be watched in the Videos section.', strftime('%s','now','-1 hour'), 1),
 (3, 'A3', 'iPhone app update', 'A new version of the iPhone app is available.', strftime('%s','now','start of day','-1 day','+6 hours'), 0),
 (4, 'A4', 'Closing reception tonight', 'Join us at 6:00 PM on the harbor terrace.', strftime('%s','now','start of day','+1 day','+16 hours'), 1);

INSERT INTO screens (rowid, name, json) VALUES
 (1, 'dashboard', '{"name":"dashboard","title":"Tristar Show 2011","version":1,
 "css":"body{background:#ffffff url([[background]]) repeat-x}",
 "resources":{"background":"http://m.mobile-guide.example/aua11/files/dashboard_bg.png","logo":"http://m.mobile-guide.example/aua11/files/show_logo.png"},
 "leftButton":{"image":"settings_small.png","target":"settings"},
 "rightButton":{"image":"sync.png","target":"sync"},
 "content":[
  {"type":"bannerAd"},
  {"type":"html","content":"<div class=\"welcome\"><img src=\"[[logo]]\"/><p>Welcome to the show. Browse the %%Exhibitors%% and %%Events%% below.</p></div>"},
  {"type":"recentAlerts","count":2},
  {"type":"buttonGrid","content":[
   {"target":"schedule","caption":"My Schedule","image":"http://m.mobile-guide.example/aua11/files/btn_schedule.png"},
   {"target":"events","caption":"%%Events%%","image":"http://m.mobile-guide.example/aua11/files/btn_events.png"},
   {"target":"entertainment","caption":"Entertainment","image":"http://m.mobile-guide.example/aua11/files/btn_entertainment.png"},
   {"target":"speakers","caption":"Speakers","image":"http://m.mobile-guide.example/aua11/files/btn_speakers.png"},
   {"target":"exhibitors","caption":"%%Exhibitors%%","image":"http://m.mobile-guide.example/aua11/files/btn_exhibitors.png"},
   {"target":"places","caption":"Maps","image":"http://m.mobile-guide.example/aua11/files/btn_places.png"},
   {"target":"localPlaces","caption":"Local Places","image":"http://m.mobile-guide.example/aua11/files/btn_localplaces.png"},
   {"target":"alerts","caption":"Alerts","image":"http://m.mobile-guide.example/aua11/files/btn_alerts.png"},
   {"target":"documents","caption":"Documents","image":"http://m.mobile-guide.example/aua11/files/btn_documents.png"},
   {"target":"dailies","caption":"Dailies","image":"http://m.mobile-guide.example/aua11/files/btn_dailies.png"},
   {"target":"downloads","caption":"Downloads","image":"http://m.mobile-guide.example/aua11/files/btn_downloads.png"},
   {"target":"library","caption":"Library","image":"http://m.mobile-guide.example/aua11/files/btn_library.png"},
   {"target":"pressCenter","caption":"Press Center","image":"http://m.mobile-guide.example/aua11/files/btn_press.png"},
   {"target":"offers","caption":"Special Offers","image":"http://m.mobile-guide.example/aua11/files/btn_offers.png"},
   {"target":"twitter","caption":"Twitter","image":"http://m.mobile-guide.example/aua11/files/btn_twitter.png"},
   {"target":"news","caption":"News","image":"http://m.mobile-guide.example/aua11/files/btn_news.png"},
   {"target":"videos","caption":"Videos","image":"http://m.mobile-guide.example/aua11/files/btn_videos.png"},
   {"target":"photos","caption":"Photos","image":"http://m.mobile-guide.example/aua11/files/btn_photos.png"},
   {"target":"friends","caption":"Friends","image":"http://m.mobile-guide.example/aua11/files/btn_friends.png"},
   {"target":"messages","caption":"Messages","image":"http://m.mobile-guide.example/aua11/files/btn_messages.png"},
   {"target":"abstracts","caption":"Abstracts","image":"http://m.mobile-guide.example/aua11/files/btn_abstracts.png"},
   {"target":"barcodeScanner","caption":"Scan","image":"http://m.mobile-guide.example/aua11/files/btn_scan.png"},
   {"target":"hunt?hunt=7972b11da60c5d175a54392b02fa65da","caption":"Treasure Hunt","image":"http://m.mobile-guide.example/aua11/files/btn_hunt.png"},
   {"target":"sync","caption":"Refresh","image":"http://m.mobile-guide.example/aua11/files/btn_sync.png"}
  ]}
 ]}');

INSERT INTO hunts (rowid, serverId, name, description) VALUES
 (1, '7972b11da60c5d175a54392b02fa65da', 'Exhibit Hall Treasure Hunt', 'Visit each booth below and enter the code you find there.');

INSERT INTO huntGoals (rowid, serverId, huntId, code, name, description) VALUES
 (1, 'G1', '7972b11da60c5d175a54392b02fa65da', 'ACME101', 'Acme Medical', 'Find the code at booth 101.'),
 (2, 'G2', '7972b11da60c5d175a54392b02fa65da', 'BIO102', 'BioInstruments Inc.', 'Find the code at booth 102.'),
 (3, 'G3', '7972b11da60c5d175a54392b02fa65da', 'CYSTO103', 'Cystoscope Systems', 'Find the code at booth 103.');

-- Files the stub serves under http://m.mobile-guide.example/aua11/files/NAME
-- PDF: keynote_slides.pdf panel_reading.pdf robotics_outline.pdf acme_catalog.pdf acme_prices.pdf
--   bio_brochure.pdf bio_launch.pdf final_program.pdf exhibit_guide.pdf daily_day1.pdf daily_day2.pdf
--   press_opening.pdf press_guidelines.pdf press_closing.pdf
-- Video: acme_demo.mp4 acme_demo.3gp
-- PNG: speaker_morgan.png acme_logo.png bio_logo.png acme_demo_thumb.png exhibit_hall_400x360.png
--   convention_center.png book_handbook.png book_journal.png dashboard_bg.png show_logo.png
--   btn_schedule.png btn_events.png btn_entertainment.png btn_speakers.png btn_exhibitors.png
--   btn_places.png btn_localplaces.png btn_alerts.png btn_documents.png btn_dailies.png
--   btn_downloads.png btn_library.png btn_press.png btn_offers.png btn_twitter.png btn_news.png
--   btn_videos.png btn_photos.png btn_friends.png btn_messages.png btn_abstracts.png btn_scan.png
--   btn_hunt.png btn_sync.png
