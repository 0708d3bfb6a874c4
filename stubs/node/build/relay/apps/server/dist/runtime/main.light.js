#!/usr/bin/env node
// Stands in for the node's own local server (this computer as its own server): runs the stand-in
// account server of stubs/server with what RelayHost passes it (PORT, HAPPIER_SERVER_LIGHT_DATA_DIR),
// and answers RelayHost's one-shot modes: --zenmerex-first-invite, --zenmerex-snapshot <file>,
// --zenmerex-restore <file>. The account data is one JSON file in the data folder; the first
// invite is a code kept beside it, offered while no account exists.
'use strict';
const fs = require('node:fs');
const path = require('node:path');
const crypto = require('node:crypto');

const stubs = JSON.parse(fs.readFileSync(path.join(__dirname, '../../../../../standin.json'), 'utf8')).stubs;
const dataDir = process.env.HAPPIER_SERVER_LIGHT_DATA_DIR || process.cwd();
fs.mkdirSync(dataDir, { recursive: true });
const dataFile = path.join(dataDir, 'standin-server.json');
const inviteFile = path.join(dataDir, 'first-invite');
const args = process.argv.slice(2);

function answer(key, value) { console.log(JSON.stringify({ [key]: value })); }
function accounts() {
  try { return Object.keys(JSON.parse(fs.readFileSync(dataFile, 'utf8')).accounts || {}).length; } catch (e) { return 0; }
}
function invite() {
  if (!fs.existsSync(inviteFile)) fs.writeFileSync(inviteFile, crypto.randomBytes(9).toString('base64url'));
  return fs.readFileSync(inviteFile, 'utf8').trim();
}

if (args[0] === '--zenmerex-first-invite') {
  answer('zenmerexFirstInvite', accounts() > 0 ? { ok: false, error: 'already-set-up' } : { ok: true, code: invite() });
} else if (args[0] === '--zenmerex-snapshot') {
  fs.mkdirSync(path.dirname(args[1]), { recursive: true });
  if (fs.existsSync(dataFile)) fs.copyFileSync(dataFile, args[1]); else fs.writeFileSync(args[1], '{}');
  answer('zenmerexSnapshot', { ok: true, bytes: fs.statSync(args[1]).size });
} else if (args[0] === '--zenmerex-restore') {
  fs.copyFileSync(args[1], dataFile);
  answer('zenmerexRestore', { ok: true });
} else {
  const serverArgs = [process.env.PORT || '0', '--data', dataFile];
  if (accounts() === 0) serverArgs.push('--invite', invite());
  process.argv = [process.argv[0], path.join(stubs, 'server/server.js'), ...serverArgs];
  require(path.join(stubs, 'server/server.js'));
}
