# ZenmeRex: finishes moving the installation once ZenmeRex has closed (InstallMove.move writes it out and starts it).
# Waits for ZenmeRex (-AppPid and every process of -Exe) to end, removes the program from its old place and installs
# -Msi at the new one (-Root\App, or -Root itself when the move goes back to the Windows profile), marking the journal
# (-Journal) "installed" so that ZenmeRex, started from there, frees the old place. It waits @STARTED_WAIT_S@ s for
# that start to mark the journal "started". On a failure the journal is marked "failed", the program goes back to its
# old folder, the new copies are removed and the old ZenmeRex is started again. Its steps go to -Log.
param([int]$AppPid, [string]$Msi, [string]$Journal, [string]$Root, [string]$OldRoot, [string]$Exe, [string]$Log)

function Say([string]$m) { Add-Content -LiteralPath $Log -Value "$(Get-Date -Format o) $m" -ErrorAction SilentlyContinue }
$name = [IO.Path]::GetFileNameWithoutExtension($Exe)
function Running([string]$path) { Get-Process -Name $name -ErrorAction SilentlyContinue | Where-Object { $_.Path -eq $path } }
function Msi([string]$what) {
    $p = Start-Process msiexec.exe -ArgumentList "$what /qn /norestart /l*v+ `"$Log.msi`"" -Wait -PassThru
    Say "msiexec $what -> $($p.ExitCode)"
    return $p.ExitCode
}
# 3010: done, a restart is needed later.
function Ok([int]$code) { $code -eq 0 -or $code -eq 3010 }
function State { try { (Get-Content -LiteralPath $Journal -Raw -Encoding UTF8 | ConvertFrom-Json).state } catch { $null } }
function Moved { (State) -in 'started', 'done' }
# Only "state" and "at" change; the rest of the journal stays as ZenmeRex wrote it. Written through a temporary file.
function SetState([string]$state) {
    $at = [DateTimeOffset]::UtcNow.ToUnixTimeMilliseconds()
    $text = [IO.File]::ReadAllText($Journal) -replace '"state":"[a-z]+"', "`"state`":`"$state`"" -replace '"at":\d+', "`"at`":$at"
    [IO.File]::WriteAllText("$Journal.tmp", $text)
    Move-Item -LiteralPath "$Journal.tmp" -Destination $Journal -Force -ErrorAction Stop
    Say "journal: $state"
}
# rd /s removes a link or junction itself, never what it points at. The path goes through the environment, so that
# no character in it is read by cmd.
function Remove-Tree([string]$path) {
    if (-not $path -or -not (Test-Path -LiteralPath $path)) { return }
    $env:ZENMEREX_RD = $path
    cmd.exe /d /c rd /s /q '"%ZENMEREX_RD%"'
    if (Test-Path -LiteralPath $path) { Say "could not remove $path" }
}
function Fail([string]$why, [bool]$reinstall) {
    Say "the move failed: $why"
    if ($j) {
        try { SetState 'failed' } catch { Say "journal not marked: $_" }
        if ($reinstall) {
            Running $newExe | Stop-Process -Force -ErrorAction SilentlyContinue
            Msi "/x `"$Msi`"" | Out-Null
            Msi "/i `"$Msi`" INSTALLDIR=`"$oldDir`"" | Out-Null
        }
        foreach ($p in $j.parts) { if ($p.from -ne $p.to) { Remove-Tree $p.to } }
    }
    if (-not (Running $Exe)) { Start-Process -FilePath $Exe }
    exit 1
}

$j = try { Get-Content -LiteralPath $Journal -Raw -Encoding UTF8 | ConvertFrom-Json } catch { $null }
$oldDir = Split-Path -Parent $Exe
$newDir = if ($j.toRoot) { "$Root\App" } else { $Root }
$newExe = Join-Path $newDir (Split-Path -Leaf $Exe)
Say "moving $OldRoot -> $Root, the program $oldDir -> $newDir"

# Every process of the old program must be gone: Windows Installer cannot remove a file in use.
try { Wait-Process -Id $AppPid -Timeout 60 -ErrorAction Stop } catch { }
$deadline = (Get-Date).AddSeconds(60)
while ((Running $Exe) -and (Get-Date) -lt $deadline) { Start-Sleep -Seconds 1 }
Running $Exe | Stop-Process -Force -ErrorAction SilentlyContinue
Start-Sleep -Seconds 3

if (-not $j -or $j.state -ne 'copied') { Fail "the journal $Journal is not at 'copied'" $false }
if (-not (Test-Path -LiteralPath $Msi)) { Fail "no installer at $Msi" $false }
# 1605: this installer's version is not the one installed; installing it below replaces the installed one.
$code = Msi "/x `"$Msi`""
if (-not (Ok $code) -and $code -ne 1605) { Fail "the program was not removed from $oldDir" $false }
# Marked before the install, which may start ZenmeRex itself.
try { SetState 'installed' } catch { Fail "the journal was not marked: $_" $true }
if (-not (Ok (Msi "/i `"$Msi`" INSTALLDIR=`"$newDir`""))) { Fail "the program was not installed in $newDir" $true }
if (-not (Running $newExe)) { Start-Process -FilePath $newExe }

$deadline = (Get-Date).AddSeconds(@STARTED_WAIT_S@)
while (-not (Moved) -and (Get-Date) -lt $deadline) { Start-Sleep -Seconds 2 }
if (-not (Moved)) {
    # Stopped first, so the state read next cannot change behind it.
    Running $newExe | Stop-Process -Force -ErrorAction SilentlyContinue
    if (-not (Moved)) { Fail "ZenmeRex did not start from $newDir within @STARTED_WAIT_S@ s" $true }
}
Say "moved: ZenmeRex runs from $newDir"
exit 0
