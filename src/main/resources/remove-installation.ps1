# ZenmeRex: removes ZenmeRex from this computer once it has closed (InstallMove.remove writes it out and starts it).
# Waits for ZenmeRex (-AppPid and every process of -Exe) to end and uninstalls the program installed in -Exe's folder.
# With -EraseData 1 its data goes too: the places DesktopPaths gives this install (the Data folder of its install root
# or ZENMEREX_DATA_DIR, else the ones in the Windows profile), and the link -WorkAlias that a move left pointing at the
# work folder -WorkFolder. The install root and program folder are removed when left empty. Its steps go to -Log.
param([int]$AppPid, [string]$Exe, [string]$Log, [string]$EraseData, [string]$WorkAlias, [string]$WorkFolder)

function Say([string]$m) { Add-Content -LiteralPath $Log -Value "$(Get-Date -Format o) $m" -ErrorAction SilentlyContinue }
$name = [IO.Path]::GetFileNameWithoutExtension($Exe)
function Running { Get-Process -Name $name -ErrorAction SilentlyContinue | Where-Object { $_.Path -eq $Exe } }
# rd /s removes a link or junction itself, never what it points at. The path goes through the environment, so that
# no character in it is read by cmd.
function Remove-Tree([string]$path) {
    if (-not $path -or -not (Test-Path -LiteralPath $path)) { return }
    $env:ZENMEREX_RD = $path
    cmd.exe /d /c rd /s /q '"%ZENMEREX_RD%"'
    if (Test-Path -LiteralPath $path) { Say "could not remove $path" } else { Say "removed $path" }
}

$dir = Split-Path -Parent $Exe
$leaf = Split-Path -Leaf $Exe
# As DesktopPaths.installRoot: the nearest folder above the program whose App folder holds this program.
$root = $dir
while ($root -and -not (Test-Path -LiteralPath "$root\App\$leaf")) { $root = Split-Path -Parent $root }
$data = if ($env:ZENMEREX_DATA_DIR -and $env:ZENMEREX_DATA_DIR.Trim()) { $env:ZENMEREX_DATA_DIR } elseif ($root) { "$root\Data" }
Say "removing the program in $dir, erase data $EraseData"

# Every process of the program must be gone: Windows Installer cannot remove a file in use.
try { Wait-Process -Id $AppPid -Timeout 60 -ErrorAction Stop } catch { }
$deadline = (Get-Date).AddSeconds(60)
while ((Running) -and (Get-Date) -lt $deadline) { Start-Sleep -Seconds 1 }
Running | Stop-Process -Force -ErrorAction SilentlyContinue
Start-Sleep -Seconds 3

# The per-user installation whose folder is the program's; its key is the product code.
$product = Get-ChildItem -Path 'HKCU:\Software\Microsoft\Windows\CurrentVersion\Uninstall' -ErrorAction SilentlyContinue |
    Get-ItemProperty | Where-Object { $_.InstallLocation -and $_.InstallLocation.TrimEnd('\') -eq $dir.TrimEnd('\') } |
    Select-Object -First 1
if (-not $product) { Say "no installed program in $dir"; exit 1 }
$p = Start-Process msiexec.exe -ArgumentList "/x $($product.PSChildName) /qn /norestart /l*v `"$Log.msi`"" -Wait -PassThru
Say "msiexec /x $($product.PSChildName) -> $($p.ExitCode)"
# 3010: done, a restart is needed later.
if ($p.ExitCode -ne 0 -and $p.ExitCode -ne 3010) { exit 1 }

if ($EraseData -eq '1') {
    if ($WorkAlias -and (Test-Path -LiteralPath $WorkAlias) -and
        ((Get-Item -LiteralPath $WorkAlias -Force).Attributes -band [IO.FileAttributes]::ReparsePoint)) {
        # rd without /s removes the link alone.
        $env:ZENMEREX_RD = $WorkAlias
        cmd.exe /d /c rd '"%ZENMEREX_RD%"'
        Say "the link $WorkAlias to $WorkFolder removed: $(-not (Test-Path -LiteralPath $WorkAlias))"
    }
    $places = if ($data) { @($data) } else {
        @("$env:APPDATA\ZenmeRex", "$env:LOCALAPPDATA\ZenmeRex\cache", "$env:LOCALAPPDATA\ZenmeRexNode",
            "$env:LOCALAPPDATA\ZenmeRexUpdates", "$env:USERPROFILE\.happier", "$env:USERPROFILE\ZenmeRex")
    }
    foreach ($place in @($places)) { Remove-Tree $place }
}
foreach ($d in @($dir, $root)) {
    if ($d -and (Test-Path -LiteralPath $d) -and -not (Get-ChildItem -LiteralPath $d -Force)) { Remove-Item -LiteralPath $d -Force }
}
Say "removed"
exit 0
